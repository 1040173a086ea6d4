package kd.bos.form;

/** Stand-in host: the client's state of a form, such as the rows selected in an entry. */
public interface IClientViewProxy {
    EntryState getEntryState(String entryKey);

    /** The client's state of one entry. */
    class EntryState {
        private final int[] selectedRows;

        public EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
