package crawler.common.jira.security;

/**
 * Project role pojo: its actors are requested by id
 */
public class ProjectRole extends Holder {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
