/*
 * Boolean property, default false, declared with one alternate key. When true, every ref kind
 * counts as visible for On Branches, not only local and remote branches.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class ShowAllRefsOption extends com.miratra.q.core.prop.@QPropDescB(
        key = "log.details.showAllRefsForOnBranches",
        def = false,
        alternates = {"log.showAllRefsForOnBranches"},
        desc = "Set to `true` if you want to include all refs for the *On Branches* display in the Log's *Details* view."
) BooleanProp {

}
