/*
 * Declares a single method that returns a ServiceHandle; implementations decide how it is
 * obtained.
 */
package providers;

import services.ServiceHandle;

public interface Provider {
    ServiceHandle get();


}
