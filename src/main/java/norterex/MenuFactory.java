package norterex; public interface MenuFactory {}
