package androidx.lifecycle.runtime;

public final class R
{

    public static final class id
    {

        public static final int view_tree_lifecycle_owner = 0x7f0800ad;
    }

    public static final class string
    {

        public static final int androidx_startup = 0x7f0c001b;
    }

}
