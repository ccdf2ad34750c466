// Stand-in for the organizations library, which no registry here serves: only what the traces call.
package io.moderne.organizations;

import lombok.Value;

/**
 * An organization of repositories; {@link #getId()} is its name.
 */
@Value
public class Organization<T> {
    String id;
}
