package norterex;

/** What a handler (HandlerBase) or setting binding (AbstractSettingBinding) runs on: a node of a tree, a selection. */
interface Item<T> {
}
