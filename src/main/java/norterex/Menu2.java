package norterex; public class Menu2 {}
