package com.lanteza.wms.transport.mpeg2;

/**
 * Receives the PSI sections that an MPEG2SectionAssembler puts together.
 */
public interface IMPEG2SectionListener
{
	/**
	 * Called only while adaptation headers are switched on in the assembler, once for each
	 * adaptation field read.
	 */
	public void adaptationHeader(AdaptationField adaptation);

	/**
	 * First look at a section (header bytes present): true if the listener wants the whole section.
	 */
	public boolean headerNotify(MPEG2Section section);

	/**
	 * The whole section; lostSync true when packets were lost while it was put together.
	 */
	public void sectionNotify(MPEG2Section section, boolean lostSync);
}
