package com.galravo.Protocol;

/**
 *
 * Marker interface to generalize Response Containers
 *
 */
public interface IResponseContainer {
}
