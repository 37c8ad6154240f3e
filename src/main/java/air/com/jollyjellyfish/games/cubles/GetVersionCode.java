package air.com.jollyjellyfish.games.cubles;

/**
 * Prints the version string of the app.
 */
public class GetVersionCode 
{
	public static void main(String[] args)
	{
		// The version is hard-coded here and must be changed by hand with each release.
		System.out.println( "1.0.5" );
	}
}
