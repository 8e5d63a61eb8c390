/*
 * Adds source, channel, genre and episode to a guide entry. The constructors set unset strings to
 * an empty string, except channelId, which keeps the value passed in.
 */
package app.playlist;

public class ProgrammeDetails extends Programme {
    public String sourceId = "";
    public String channelId;
    public String channelName = "";
    public String genre;
    public String episode;

    public ProgrammeDetails(String channelId) {
        super();
        this.genre = "";
        this.episode = "";
        this.channelId = channelId;
    }

    public ProgrammeDetails() {
        super();
        this.channelId = "";
        this.genre = "";
        this.episode = "";
    }

    public ProgrammeDetails(ProgrammeDetails that) {
        super(that);
        // These defaults are overwritten by the copy below, so the result matches that in every
        // field.
        this.channelId = "";
        this.genre = "";
        this.episode = "";
        this.sourceId = that.sourceId;
        this.channelId = that.channelId;
        this.channelName = that.channelName;
        this.genre = that.genre;
        this.episode = that.episode;
    }
}
