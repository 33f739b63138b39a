/*
 * Build release stages; ProductInfo2 maps rc and preview to version suffixes.
 */
package norterex;

public enum ReleaseStage
{
	release,
	rc,
	preview
}
