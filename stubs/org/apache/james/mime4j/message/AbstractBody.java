// Stand-in for the MIME parser library's body base class (org.apache.james.mime4j.message).
package org.apache.james.mime4j.message;

public abstract class AbstractBody implements Body {
    private Entity mParent;

    @Override
    public void setParent(Entity entity) {
        mParent = entity;
    }
}
