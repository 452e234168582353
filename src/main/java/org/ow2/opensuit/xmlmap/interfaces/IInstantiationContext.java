package org.ow2.opensuit.xmlmap.interfaces;

/**
 * The context in which an object tree is built.
 */
public interface IInstantiationContext {
}
