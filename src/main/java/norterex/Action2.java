package norterex;

public abstract class Action2 {
    protected Action2() {
    }

    protected Action2(String text) {
    }
}
