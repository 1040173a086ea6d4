package kd.bos.entity.operate;

/** Stand-in host: an operation on an entity. */
public interface IEntityOperate {
    void setCancelRefresh(boolean cancelRefresh);

    boolean isCancelRefresh();
}
