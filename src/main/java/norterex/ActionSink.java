package norterex; public interface ActionSink {}
