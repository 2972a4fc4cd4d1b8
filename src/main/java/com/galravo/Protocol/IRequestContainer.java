package com.galravo.Protocol;

/**
 *
 * Marker interface to generalize Request Containers
 *
 */
public interface IRequestContainer {
}
