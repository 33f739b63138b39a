package norterex;

public class Settings2 {
}
