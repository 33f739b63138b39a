package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The tab's mode selection hands its state on when applied (RepoControls applies it after a load and a selection). */
class ModeSelectionControllerTest {
    @Test
    void theModeStateIsHandedOnAsLastApplied() {
        ModeSelectionController selection = new ModeSelectionController();
        ModeState before = selection.getModeState();

        selection.setMode(ViewType.refs, null);
        assertEquals(ViewType.refs, selection.getMode());
        assertSame(before, selection.getModeState());
        assertEquals(ViewType.history, selection.getModeState().getSelectedMode());

        selection.apply();
        ModeState applied = selection.getModeState();
        assertEquals(ViewType.refs, applied.getSelectedMode());

        // a later update doesn't change the state handed on before it
        selection.setMode(ViewType.stashes, null);
        assertEquals(ViewType.refs, applied.getSelectedMode());
    }
}
