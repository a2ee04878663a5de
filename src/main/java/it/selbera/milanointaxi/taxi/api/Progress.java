/*
 * The state of a ride and whether it is active, taken from a Ride.
 */
package it.selbera.milanointaxi.taxi.api;

public class Progress
{
    public int State;
    public String StateDescription;
    public boolean Active;

    public Progress()
    {
    }

    /**
     * Copies the ride's state and description, and always marks the progress as active.
     */
    public Progress(Ride ride)
    {
        State = ride.State;
        StateDescription = ride.StateDescription;
        Active = true;
    }

    /**
     * Two progresses are equal when State and Active match. StateDescription is ignored, so a
     * changed text alone does not make them differ.
     */
    @Override
    public boolean equals(Object object)
    {
        Progress p = (Progress)object;

        // Casting null succeeds in Java, so a null argument reaches this check and returns false.
        if(p == null)
            return false;

        return State == p.State && Active == p.Active;
    }
}
