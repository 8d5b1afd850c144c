// Stand-in for the MIME parser library's entity (org.apache.james.mime4j.message): a message or
// body part that a body belongs to.
package org.apache.james.mime4j.message;

public class Entity {
}
