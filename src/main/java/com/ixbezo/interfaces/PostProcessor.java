/*
 * One no-argument callback; WebService.uploadImage calls it only after the server answers HTTP
 * 200.
 */
package com.ixbezo.interfaces;

/**
 * What runs once a request to the server is done.
 */
public interface PostProcessor {

	void process();
}
