/*
 * Kinds into which a ref snapshot sorts its entries.
 */
package norterex;

public enum RefKind {
	head,
	branchLocal,
	branchRemote,
	tag,
	commit,
	remote,
	stash,
	plugin,
	other,
	section;
}
