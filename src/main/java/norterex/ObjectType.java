package norterex;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * The four git object types, with their pack type codes.
 */
public enum ObjectType {
    commit(1), tree(2), blob(3), tag(4);

    private final int code;

    ObjectType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The type name as it appears in an object header ("blob", "tree", ...). */
    public byte @NotNull [] getNameBytes() {
        return name().getBytes(StandardCharsets.US_ASCII);
    }

    @NotNull
    public static ObjectType fromCode(int code) throws ObjectStoreException {
        for (ObjectType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new ObjectStoreException("Unknown object type " + code);
    }

    @NotNull
    public static ObjectType fromName(@NotNull String name) throws ObjectStoreException {
        for (ObjectType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        throw new ObjectStoreException("Unknown object type '" + name + "'");
    }
}
