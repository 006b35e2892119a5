package landavio.test;

public interface TNConstants
{
    // defaults
    public static final int DEFAULT_PORT = 7003;

    // commands for server
    public static final int CL_SEND = 0;
    public static final int CL_RECEIVE = 1;
    public static final int HANG = 2;
    public static final int DIE = 3;
    public static final int LOG = 4;

    // session commands
    public static final int HI = 5;
    public static final int BYE = 6;

    // replies from server
    public static final int ACK = 7;
    public static final int NACK = 8;


    // defaults for reading and writing
    public static final long NO_TIME = -1L;
    public static final int ANY_SIZE = -1;
}
