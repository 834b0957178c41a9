/*
 * The three states a requested permission is sorted into.
 */
package cn.belvotix.permisos.weaving.api

enum class PermissionType {
    GRANTED,
    DENIED,
    NOT_REQUESTED_YET,
}
