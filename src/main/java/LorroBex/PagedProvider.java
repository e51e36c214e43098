package LorroBex;

import java.util.ArrayDeque;

/**
 * The cursors of the pages still to be read, first in first out. Paged cursors are given on as they are; otherwise a
 * cursor is an offset (anything else stands for the first offset), given on as {@code "offset,pageSize"}.
 */
public class PagedProvider implements PageProvider {
    private final ArrayDeque<String> cursors = new ArrayDeque<String>();
    private boolean paged;
    private int pageSize;
    private int offset;

    public void setPaged(boolean paged) {
        this.paged = paged;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void setNextPage(String cursor) {
        cursors.add(cursor);
    }

    /** The cursor of the next page, or null when there is none. */
    public String getNextPage() {
        String cursor = cursors.poll();
        // Paged cursors, and every cursor when no page size is set, pass through unchanged; so
        // does null.
        if (cursor == null || paged || pageSize <= 0) {
            return cursor;
        }
        // Cursor 100 with page size 50 gives 100,50.
        return StringUtils.parseInt(cursor, offset) + "," + pageSize;
    }

    /** The offset of an {@code "offset,pageSize"} cursor; fields[0] gets the page size. */
    public static int parseCursor(String cursor, int[] fields) {
        String[] parts = StringUtils.split(cursor, ",");
        // Without a comma the page size is 0: 100,50 returns 100 with fields[0] = 50, while 100
        // alone sets fields[0] = 0. fields needs at least one element.
        fields[0] = StringUtils.parseInt(parts.length > 1 ? parts[1] : null, 0);
        return StringUtils.parseInt(parts[0], 0);
    }
}
