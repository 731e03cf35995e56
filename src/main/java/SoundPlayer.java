/*
 * Loads ten MIDI clips, the resources /s0.mid to /s9.mid, into prefetched players and plays them
 * by priority. queueSound keeps only the highest-priority request. playQueued starts it if it
 * outranks the sound playing or nothing is playing, and always empties the queue. stopSound halts
 * the sound last started. Every method except the constructor returns at once when
 * owner.soundSupport is false, and queueSound and playQueued also return when GameScreen.soundOn
 * is false.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one of ten preloaded MIDI players. At most one sound is queued per frame, chosen by its
 * priority.
 */
public final class SoundPlayer
{
    public final void stopSound()
    {
        // Only the last started player is stopped, and the queue is cleared with it.
        if(!owner.soundSupport)
            return;
        if(currentSound != -1 && playingSound != -1)
            if(players[playingSound].getState() == Player.STARTED)
                try
                {
                    players[playingSound].stop();
                    queuedSound = -1;
                    queuedPriority = 0;
                }
                catch(Exception e) { }
    }

    /**
     * With nothing queued, queueSound(5) (priority 3) followed by queueSound(0) (priority 4)
     * leaves sound 0 queued; a later queueSound(1) (priority 3) does not replace it.
     */
    public final void queueSound(int index)
    {
        if(!owner.soundSupport)
            return;
        if(!GameScreen.soundOn)
            return;
        // The test is strictly greater, so among equal priorities the first queued wins. A
        // queuedPriority of 0 means nothing is queued.
        if(priorities[index] > queuedPriority)
        {
            queuedSound = index;
            queuedPriority = priorities[index];
        }
    }

    public final void playQueued()
    {
        if(!owner.soundSupport)
            return;
        if(!GameScreen.soundOn)
            return;
        // While sound 0 (priority 4) is still playing, a queued sound 2 (priority 2) is not
        // started, and the reset below drops it.
        if(queuedSound != -1)
            if(queuedPriority > currentPriority || players[playingSound].getState() != Player.STARTED)
            {
                try
                {
                    if(players[playingSound].getState() == Player.STARTED)
                        players[playingSound].stop();
                }
                catch(Exception e)
                {
                    System.out.println(" in stop play sound :" + e);
                }
                try
                {
                    players[queuedSound].start();
                    currentSound = queuedSound;
                    playingSound = queuedSound;
                    currentPriority = queuedPriority;
                }
                catch(Exception ev) { }
            }
        queuedSound = -1;
        queuedPriority = 0;
    }

    public final void loadSounds()
    {
        if(!owner.soundSupport)
            return;
        ByteArrayInputStream bufferSound[] = new ByteArrayInputStream[10];
        try
        {
            for(int i = 0; i < 10; i++)
            {
                // Each clip is read into a 4000-byte buffer, so anything past 4000 bytes is cut
                // off. The bytes are then copied into an array of the exact length read.
                String soundName = "/s" + i + ".mid";
                InputStream stIn = soundName.getClass().getResourceAsStream(soundName);
                byte sound[] = new byte[4000];
                int offset = 0;
                int pos;
                do
                {
                    if((pos = stIn.read(sound, offset, sound.length - offset)) != -1)
                        offset += pos;
                } while(pos != -1 && offset < sound.length);
                byte sound2[] = new byte[offset];
                System.arraycopy(sound, 0, sound2, 0, offset);
                bufferSound[i] = new ByteArrayInputStream(sound2);
                stIn.close();
            }

        }
        catch(Exception e) { }
        // An exception ends the loop it occurs in, so the remaining buffers or players stay unset.
        try
        {
            for(int i = 0; i < 10; i++)
            {
                players[i] = Manager.createPlayer(bufferSound[i], "audio/midi");
                players[i].realize();
                players[i].prefetch();
            }

        }
        catch(Exception e) { }
        System.gc();
    }

    public SoundPlayer(GameScreen gc)
    {
        currentSound = -1;
        queuedSound = -1;
        playingSound = -1;
        // Priority for each sound index; a higher value interrupts a lower one.
        priorities = new byte[] {
            4, 3, 2, 2, 3, 3, 5, 4, 3, 4
        };
        players = new Player[10];
        owner = gc;
    }

    /**
     * Static, so the players are shared by every SoundPlayer instance.
     */
    private static Player players[];
    private int currentPriority;
    private int queuedPriority;
    int currentSound;
    private int queuedSound;
    private int playingSound;
    GameScreen owner;
    byte priorities[];
}
