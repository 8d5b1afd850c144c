// Stand-in for the MIME parser library's body type (org.apache.james.mime4j.message): the
// content of an entity, which it can write out.
package org.apache.james.mime4j.message;

import java.io.IOException;
import java.io.OutputStream;

public interface Body {
    void setParent(Entity entity);

    void writeTo(OutputStream outputstream) throws IOException;
}
