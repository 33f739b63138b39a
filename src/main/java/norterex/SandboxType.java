/*
 * Names three sandbox kinds: native Windows, native Unix and a WSL sandbox.
 */
package norterex;

enum SandboxType
{
	NATIVE_WINDOWS,
	NATIVE_UNIX,
	WSL_SANDBOX
}
