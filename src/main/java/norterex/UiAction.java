package norterex; public class UiAction {}
