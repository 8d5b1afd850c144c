/*
 * Empty marker interface with no methods; PermissionsHandler implements it.
 */
package com.velnenor.email.runtimepermissions;

public interface BatchPermissions {

}
