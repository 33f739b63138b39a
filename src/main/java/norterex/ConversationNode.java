/*
 * A node in a conversation tree that holds one message, its responses, and links to a parent,
 * children and a next node. addResponse creates each response, initializes it and links it to this
 * node before storing it. addResponseNode stores an already built response as it is. The parent
 * can be set only once and may be marked detached, in which case getParent hides it unless the
 * real parent is asked for. Accessors hand out unmodifiable views of the internal lists.
 */
package norterex;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConversationNode
{
    private final ConversationContext context;
    private final List<ConversationNode> children;
    private final Message message;
    private final boolean streaming;
    private final int index;
    private final boolean finished;
    private final List<Response> responses;

    private ConversationNode next;
    @Nullable
    private List<Attachment2> attachments;
    @Nullable
    private ConversationNode parent;
    private boolean detached;

    @NotNull
    public static List<byte[]> encodeAll( @NotNull final ConversationNode node, @NotNull final Charset charset )
    {
        List<byte[]> newResponse = new ArrayList<>();
        for( int i = 0; i < node.responseCount(); i++ )
        {
            Response response = node.getResponse( i );
            newResponse.add( response.encode( charset ) );
        }

        return Collections.unmodifiableList( newResponse );
    }

    ConversationNode( @NotNull final Message message, ConversationContext context, boolean streaming, int index, boolean finished )
    {
        children = new ArrayList<>();

        this.message = message;
        this.context = context;
        this.streaming = streaming;
        this.index = index;
        this.finished = finished;

        responses = new ArrayList<>();
    }

    @Override
    public String toString()
    {
        return message.getTranslator().toString();
    }

    public Response addResponse( final byte[] message, @NotNull final ResponseRole role, @Nullable Message translator, @Nullable Charset charset )
    {
        // The response takes this node's context and the context's settings. It is then
        // initialized with the optional translator and linked to itself and this node before it is
        // stored.
        Response response = new Response( message, role, context, charset, context.getSettings() );
        response.init( translator, this );
        response.link( response, this, null, null, null, false );
        responses.add( response );
        return response;
    }

    public void addResponseNode( Response responseNode )
    {
        // Unlike addResponse, no init or link step runs here, so the caller must pass a response
        // that is already set up.
        responses.add( responseNode );
    }

    public int responseCount()
    {
        return responses.size();
    }

    public Response getResponse( final int index )
    {
        return responses.get( index );
    }

    @NotNull
    public Message getMessage()
    {
        return message;
    }

    public Translator getInfo()
    {
        return message.getTranslator();
    }

    public int indexOfResponse( Response response )
    {
        // Matches by equals and returns -1 when the response is not held by this node.
        return responses.indexOf( response );
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public void finishAll()
    {
        for( Response response : responses )
        {
            response.finish();
        }
    }

    @Nullable
    public ConversationNode getParent( boolean realParent )
    {
        // A detached parent is returned only when realParent is true. For example, a detached node
        // asked with false returns null, while a node that is not detached returns its parent
        // either way.
        return realParent || !detached ? parent : null;
    }

    public int getIndex()
    {
        return index;
    }

    public boolean isFinished()
    {
        return finished;
    }

    @Nullable
    public List<Attachment2> getAttachments()
    {
        return attachments;
    }

    void setAttachments( @NotNull final List<Attachment2> attachments )
    {
        // The unmodifiable wrapper is a view, so later changes the caller makes to its own list
        // still show through here.
        this.attachments = Collections.unmodifiableList( attachments );
    }

    List<Response> getResponses()
    {
        return Collections.unmodifiableList( responses );
    }

    void setParent( @Nullable final ConversationNode parent, boolean detached )
    {
        // A parent can be assigned only while none is set, so each node is attached once.
        Check.check( this.parent == null );
        this.parent = parent;
        this.detached = detached;
    }

    List<ConversationNode> getChildren()
    {
        return Collections.unmodifiableList( children );
    }

    void addChild( ConversationNode child )
    {
        Check.check( children.add( child ) );
    }

    ConversationNode getNext()
    {
        return next;
    }

    void setNext( ConversationNode nextNode )
    {
        // May be set to null to end the chain of next nodes.
        next = nextNode;
    }
}
