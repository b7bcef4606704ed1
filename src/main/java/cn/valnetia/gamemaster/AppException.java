package cn.valnetia.gamemaster;

import java.io.IOException;

/**
 * 应用自身的处理失败（如通过 SAF 复制 OBB 文件失败）
 */
public class AppException extends IOException {

    public AppException(String message) {
        super(message);
    }
}
