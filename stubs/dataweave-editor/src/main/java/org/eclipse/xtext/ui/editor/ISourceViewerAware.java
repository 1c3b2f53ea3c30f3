/*
 * Stands in for the one Xtext type the SyraRa Studio AI plug-in uses, ISourceViewerAware from the
 * org.eclipse.xtext.ui bundle, which the host here does not have. The stand-in DataWeave editor
 * exports this package, and hands its source viewer to each contributed action that implements it.
 */
package org.eclipse.xtext.ui.editor;

import org.eclipse.jface.text.source.ISourceViewer;

/** An object that wants the source viewer of the editor that created it. */
public interface ISourceViewerAware {

	void setSourceViewer(ISourceViewer sourceViewer);
}
