import javax.microedition.midlet.MIDlet;

// la midlet
public class GloftPKKR extends MIDlet
{
    public static GloftPKKR instance;
    
    public static ResourceLoader game;
    
    public GloftPKKR()
    {
        // Kept in a static field so destroyApp can call platformRequest on this MIDlet instance.
        instance = this;
    }

    public final void startApp()
    {
        // startApp can run again after a pause; the null check keeps a resume from starting a
        // second loader thread.
        if(game == null)
        { 
            game = new ResourceLoader();
            new Thread(game).start(); 
        }
    }

    public final void pauseApp(){}

    public final void destroyApp(boolean flag)
    {
        // promoIndex is read from the loader instance, so this path relies on startApp having
        // created it.
        if(ResourceLoader.openUrlOnExit)
        {
            try
            {
                instance.platformRequest(ResourceLoader.promoUrls[game.promoIndex]);
            }catch(Exception exception){
                exception.printStackTrace();
            }
        }
    }
}
