/*
 * Stand-in for PermissionsDispatcher 2.x's PermissionRequest interface (the library is not served here).
 */
package permissions.dispatcher;

public interface PermissionRequest {
	void proceed();

	void cancel();
}
