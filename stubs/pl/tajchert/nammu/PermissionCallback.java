package pl.tajchert.nammu;

/**
 * Stand-in for Nammu's permission callback (pl.tajchert:nammu is not served): a() when a
 * requested permission was refused, b() when all were granted.
 */
public interface PermissionCallback {

    void a();

    void b();
}
