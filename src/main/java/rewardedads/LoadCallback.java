/*
 * Abstract subtype of the base load callback that adds no members of its own.
 */
package rewardedads;

public abstract class LoadCallback extends adload.BaseLoadCallback {
	
}
