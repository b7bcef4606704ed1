/*
 * Immutable result that InstallManager reports for one local session id, with an optional raw
 * message that getErrorMessage shortens.
 */
package cn.valnetia.gamemaster.apksinstaller.installer2.session;

/**
 * 安装会话的结果。fullError 是系统给出的原始信息，例如 "INSTALL_FAILED_ABORTED: User rejected permissions"
 */
public class InstallSessionState {

    public enum State {
        INSTALLATION_SUCCEED,
        INSTALLATION_FAILED
    }

    private final int sessionId;
    private final State state;
    private final String fullError;

    public InstallSessionState(int sessionId, State state, String fullError) {
        this.sessionId = sessionId;
        this.state = state;
        this.fullError = fullError;
    }

    public int getSessionId() {
        return sessionId;
    }

    public State getState() {
        return state;
    }

    public String getFullError() {
        return fullError;
    }

    /**
     * 去掉错误码前缀后的信息，没有前缀时即原始信息
     */
    public String getErrorMessage() {
        if (fullError == null) {
            return null;
        }
        // Only the first separator is cut. For "INSTALL_FAILED_ABORTED: User rejected
        // permissions", index points at the colon, and substring(index + 2) gives "User rejected
        // permissions".
        int index = fullError.indexOf(": ");
        return index < 0 ? fullError : fullError.substring(index + 2);
    }
}
