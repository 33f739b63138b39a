package norterex; public interface MenuContext {}
