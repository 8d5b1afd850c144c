// Stand-in for the MIME parser library's binary body type (org.apache.james.mime4j.message).
package org.apache.james.mime4j.message;

public interface BinaryBody extends Body {
}
