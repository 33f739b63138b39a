package norterex; public interface StateProvider {}
