package kd.bos.context;

/** Stand-in host: the request's context; here only the current user, shared by all threads. */
public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();
    private volatile long currUserId = 1L;

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
