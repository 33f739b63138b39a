package norterex; public interface ActionEnvironment {}
