/*
 * Declares the integer option for the minimum height of branch icons, default 12 and minimum 8,
 * which BranchTagIcon reads.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.QPropDescI;

class BranchIconSettings extends @QPropDescI(
	key = "standard.branches.icons.minHeight",
	def = 12,
	min = 8,
	desc = "The option defines the minimum height for the icons in front of branches in Standard window's 'My History' or 'All Branches + Tags' view."
) PropDescBase {
}
