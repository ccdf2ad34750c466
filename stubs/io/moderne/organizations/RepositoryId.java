// Stand-in for the organizations library, which no registry here serves: only what the traces call.
package io.moderne.organizations;

import lombok.Value;

/**
 * Names one repository by its origin (such as a host name) and its path there.
 */
@Value
public class RepositoryId {
    String origin;
    String path;
}
