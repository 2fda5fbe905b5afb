package it.weblink.Utils.permissions;

/**
 * Interfaccia per l'ascolto i permessi
 */
public interface PermissionRequestCallback {
    /**
     * L'utente ha accettato il permesso chiamato con PermissionRequest.requestPermission
     * @param permission permesso che ha accettato (Manifest.permission.CAMERA, ecc)
     */
    public void permissionGranted(String permission);

    /**
     * L'utente ha rifiutato il permesso chiamato con PermissionRequest.requestPermission
     * @param permission permesso che ha rifiutato (Manifest.permission.CAMERA, ecc)
     */
    public void permissionRejected(String permission);
}
