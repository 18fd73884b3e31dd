// Stand-in for net.authorize.Environment (Authorize.Net SDK): the gateway to talk to.
package net.authorize;

public enum Environment {
	PRODUCTION
}
