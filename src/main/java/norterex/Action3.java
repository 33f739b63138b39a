package norterex; public interface Action3 {}
