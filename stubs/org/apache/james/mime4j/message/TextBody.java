// Stand-in for the MIME parser library's text body type (org.apache.james.mime4j.message).
package org.apache.james.mime4j.message;

public interface TextBody extends Body {
}
