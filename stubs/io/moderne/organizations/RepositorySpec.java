// Stand-in for the organizations library, which no registry here serves: only what the traces call.
package io.moderne.organizations;

import lombok.Value;

/**
 * The repository a command works on.
 */
@Value
public class RepositorySpec<T> {
    RepositoryId id;
}
