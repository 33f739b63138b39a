/*
 * Supplies one shared SWT Transfer for drags within the program. The native data carried is a
 * single placeholder byte, and on the drop side the items are taken from DragSelection, not
 * decoded from those bytes.
 */
package norterex;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.jetbrains.annotations.NotNull;

/** The transfer of drags within the program: the dragged items themselves are held by DragSelection. */
public final class TransferFactory {
    private static final Transfer INSTANCE = new LocalTransfer();

    private TransferFactory() {
    }

    @NotNull
    public static Transfer getInstance() {
        return INSTANCE;
    }

    private static final class LocalTransfer extends ByteArrayTransfer {
        private static final String NAME = "norterex-items";
        /**
         * The id returned by registerType for NAME is the one getTypeIds reports; names and ids
         * pair up by array index.
         */
        private static final int ID = registerType(NAME);

        @Override
        protected int[] getTypeIds() {
            return new int[]{ID};
        }

        @Override
        protected String[] getTypeNames() {
            return new String[]{NAME};
        }

        @Override
        protected void javaToNative(Object object, TransferData transferData) {
            // The given object is ignored; one byte is written so the platform has some data to
            // carry.
            super.javaToNative(new byte[]{0}, transferData);
        }

        @Override
        protected Object nativeToJava(TransferData transferData) {
            // The native bytes are read and dropped, and the result is whatever DragSelection
            // holds when the drop happens.
            super.nativeToJava(transferData);
            return DragSelection.get();
        }
    }
}
