package cz.branotec.rss.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * <b>Provides data model.</b>
 *
 */
@DatabaseTable
public class Item {
    /** Auto generated ID. */
    @DatabaseField(generatedId = true)
    public long id;

    /** The title of post (title of notification). */
    @DatabaseField
    public String title;

    /** The link to post (link in notification). */
    @DatabaseField
    public String link;

    /** The publication date. */
    @DatabaseField
    public Date date;

    /** The read/unread status. */
    @DatabaseField
    public boolean unread;

    /**
     * Used for log output. The generated id is left out, and stored items are matched by link, not
     * by id.
     */
    @Override
    public String toString() {
        return Item.class.getSimpleName() +
                " [" +
                "title = " + title +
                ", link = " + link +
                ", date = " + date +
                ", unread = " + unread +
                "]";
    }
}
