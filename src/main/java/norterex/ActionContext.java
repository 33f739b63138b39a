package norterex; public interface ActionContext {}
