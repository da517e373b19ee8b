/*
 * Checked exception carrying the permission names involved; getPermissions returns the same array
 * that was passed to the constructor.
 */
package de.dalnovan.sisframework;

public class SISPermissionException extends Exception {
    private String[] permissions;

    public SISPermissionException(String[] permissions) {
        super("Permission Error: Please call getPermission() to see missionPermisions");
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
