package com.torsaza.framework.model.viewer;

/**
 * The surface a document is drawn on. The platform layer supplies it (a canvas wrapper) and its
 * document renders know its concrete type; the model only hands it through.
 */
public interface IDisplay {
}
