/*
 * Fills a SimpleTemplate from string parameters stored by index in a growable array. setTemplate
 * must be called before setParameter or format, since it creates both the template and the array.
 */
package landavio.util;

public class TextTemplate 
{
	private SimpleTemplate m_template;
	private String[] m_params = null;

	public TextTemplate()
	{
	}

	public TextTemplate( String template )
	{
		this();
		setTemplate( template );
	}

	public void setTemplate( String template )
	{
		m_template = new SimpleTemplate(
				template );
		m_template.setPrintUnassigned( false );

		if ( m_params == null ) {
			m_params = new String[16];
		}
		else {
			// Reusing the array clears any values left from the previous template.
			for ( int i = 0; 
					i < m_params.length; i++ ) {
				m_params[i] = null;
			}
		}
	}

	public void setParameter( int index,
			String val )
	{
		// Doubles the array until index fits; for example, index 40 with length 16 grows it to 32,
		// then 64.
		while ( index >= m_params.length ) {
			String[] temp = 
				new String[
				m_params.length * 2 ];

			System.arraycopy( m_params, 0,
					temp, 0,
					m_params.length );

			m_params = temp;
		}

		m_params[index] = val;
	}

	public void setParameter( int index,
			int val )
	{
		setParameter( index, String.valueOf(val) );
	}

	public String format()
	{
		return m_template.format( m_params );
	}
}
