/*
 * Holds one guide entry with its text, its start and end times and display flags. isValid checks
 * it before use, expire turns it into an inactive entry that ends at a given time, and the copy
 * constructor duplicates every field.
 */
package app.playlist;

public class Programme {
    public String title;
    public String category;
    public String description;
    public long start;
    public long end;
    public boolean active;
    public boolean selected;
    
    public Programme() {
        title = "";
        category = "";
        description = "";
        start = 0;
        end = 0;
        active = true;
        selected = false;
    }

    /**
     * Valid needs a non-empty title and start strictly before end. Passing also replaces a null
     * category or description with "".
     */
    public boolean isValid() {
        if (title == null || title.isEmpty()) {
            return false;
        }

        if (start >= end) {
            return false;
        }

        if (category == null) {
            category = "";
        }

        if (description == null) {
            description = "";
        }

        return true;
    }
    
    public void expire(long timestamp) {
        // An expired entry keeps only its end time and active=false; its empty title makes isValid
        // return false.
        title = "";
        category = "";
        description = "";
        start = 0;
        end = timestamp;
        active = false;
    }
    
    public Programme(Programme that) {
        this.title = that.title;
        this.category = that.category;
        this.description = that.description;
        this.start = that.start;
        this.end = that.end;
        this.active = that.active;
        this.selected = that.selected;
    }
}
