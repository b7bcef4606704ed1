/*
 * Outcome of one permission check, passed to PermissionsResultAction.onPermissionStateChanged.
 */
package cn.valnetia.gamemaster.permission;

/**
 * 权限状态
 */
enum PermissionState {
    GRANTED,
    DENIED,
    NOT_FOUND
}
