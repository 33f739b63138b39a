package norterex; public class ActionRegistry {}
